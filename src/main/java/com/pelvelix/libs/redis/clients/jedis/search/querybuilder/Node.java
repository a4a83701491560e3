/*
 * Declares a query node that renders to text, with a parenthesize mode of always, never or
 * default.
 */
package com.pelvelix.libs.redis.clients.jedis.search.querybuilder;

public interface Node {
  public enum Parenthesize {
    ALWAYS, NEVER, DEFAULT
  }

  String toString(Parenthesize parenthesize);

  public String toString();
}
