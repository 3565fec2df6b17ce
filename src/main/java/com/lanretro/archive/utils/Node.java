package com.lanretro.archive.utils;

/**
 * Expression tree node: and/or over two sub-trees, or a relational operator with the field on
 * the left and the value on the right.
 */
public final class Node
{
   public Token op;

   public Node left;

   public Node right;

   public Node(Token op, Node left, Node right)
   {
      this.op=op;
      this.left=left;
      this.right=right;
   }
}
