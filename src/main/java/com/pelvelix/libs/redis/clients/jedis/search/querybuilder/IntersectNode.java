/*
 * Overrides the join string of its QueryNode parent with a single space character.
 */
package com.pelvelix.libs.redis.clients.jedis.search.querybuilder;

public class IntersectNode extends QueryNode {
  @Override protected String getJoinString() { return " "; }
}
