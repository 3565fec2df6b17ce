package com.lanretro.archive.utils;

/**
 * A node's token. For an operator, token is the index into Operators.operations and
 * IndexRelOp.operations; for a value it is its kind: 32 number, 33 string, 35 boolean, 36 set,
 * 37 network, 255 null.
 */
public final class Token
{
   public static final int NOT_EQUAL=0, EQUAL=1, LIKE=2, NOT_LIKE=3, GE=4, GT=5, LE=6, LT=7,
      MATCH=8, NOT_MATCH=9, IN=10, NOT_IN=11, IS_NULL=12, IS_NOT_NULL=13;

   public static final int NUMBER=32, STRING=33, BOOLEAN=35, SET=36, NETWORK=37,
      FIELD=64, AND=65, OR=66, NULL=255;

   public static final Token And=new Token(AND, null);

   public static final Token Or=new Token(OR, null);

   public final int token;

   private final Object value;

   public Token(int token, Object value)
   {
      this.token=token;
      this.value=value;
   }

   public boolean isRelOp()
   {
      return token <= IS_NOT_NULL;
   }

   public String fieldName()
   {
      return (String) value;
   }

   public Object value()
   {
      return value;
   }

   @Override
   public String toString()
   {
      return String.valueOf(value);
   }
}
