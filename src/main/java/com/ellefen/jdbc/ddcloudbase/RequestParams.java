package com.ellefen.jdbc.ddcloudbase;

import java.util.HashMap;

/**
 * Arguments of a catalog request, by the position its message builder reads them from.
 */
public class RequestParams extends HashMap<Integer, Object>
{
}
