package com.ellefen.ddcloudutil;

import java.util.ArrayList;

/**
 * A list of arbitrary objects, for example the parameter sets of a batch.
 */
public class ObjectList extends ArrayList<Object>
{
}
