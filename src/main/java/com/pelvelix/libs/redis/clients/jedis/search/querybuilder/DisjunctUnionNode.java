/*
 * Overrides the join string of its DisjunctNode parent with a single pipe character.
 */
package com.pelvelix.libs.redis.clients.jedis.search.querybuilder;

public class DisjunctUnionNode extends DisjunctNode {
  @Override protected String getJoinString() { return "|"; }
}
