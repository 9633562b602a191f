package com.ellefen.jdbc.ddcloudbase;

import java.util.ArrayList;

/**
 * The values of a one-column catalog result.
 */
public class ResultRows extends ArrayList<String>
{
}
