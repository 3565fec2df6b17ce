/*
 * Walks the tree recursively and compares the event's value for the left field name against the
 * right value token through Operators.
 */
package com.lanretro.archive.utils;

import java.util.Map;

/**
 * Evaluates a parsed expression against an event's fields.
 */
public final class Evaluator
{
   private Evaluator()
   {
   }

   public static boolean evaluate(Node node, Map<String, Object> map)
   {
      Token op=node.op;
      if (op.isRelOp())
         return Operators.evaluate(op.token, map.get(node.left.op.fieldName()), node.right.op);
      if (op == Token.And)
         return evaluate(node.left, map) && evaluate(node.right, map);
      // And and Or short-circuit, and any node that is not a relation or And is treated as Or.
      return evaluate(node.left, map) || evaluate(node.right, map);
   }
}
