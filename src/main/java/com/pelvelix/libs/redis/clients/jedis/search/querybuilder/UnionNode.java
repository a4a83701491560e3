/*
 * Overrides the join string of its QueryNode parent with a single pipe character.
 */
package com.pelvelix.libs.redis.clients.jedis.search.querybuilder;

public class UnionNode extends QueryNode {
  @Override protected String getJoinString() { return "|"; }
}
