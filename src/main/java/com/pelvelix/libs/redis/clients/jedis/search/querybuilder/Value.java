/*
 * Base for query values that render through toString and, by default, report themselves as not
 * combinable.
 */
package com.pelvelix.libs.redis.clients.jedis.search.querybuilder;

public abstract class Value {
    public boolean isCombinable() { return false; }

    public abstract String toString();
}
