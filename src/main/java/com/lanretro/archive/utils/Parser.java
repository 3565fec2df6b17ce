/*
 * A recursive-descent parser in which or calls and, and and calls relation, and relation calls or
 * again for a parenthesised group. The grammar levels share one cursor, pos, and peek skips blanks
 * before each look. Each relation becomes an operator node whose left child is a FIELD token and
 * whose right child is a value token. Field names are gathered while parsing, so getFieldNames
 * gives a full result only after parse has run.
 */
package com.lanretro.archive.utils;

import com.lanretro.archive.IllegalCharacterException;
import com.lanretro.archive.InvalidExpressionException;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Parses a boolean search expression: relations joined by and (&amp;) and or (|), and binding
 * tighter, with parentheses. A relation is a field name, an operator and a value:
 * <pre>
 *   field (= | != | &lt; | &lt;= | &gt; | &gt;= | like | ~ | not_like | !~ | match | not_match) value
 *   field (in | not in) ( value, ... )
 *   field (in | not in) 10.1.0.0/16
 *   field is null | field is not null
 * </pre>
 * A value is a double-quoted string, a number, true, false or null.
 */
public final class Parser
{
   /**
    * Longer symbols come before their one-character prefixes, so ">=" is not read as ">" followed
    * by "=".
    */
   private static final String[] symbols={ "!=", "!~", ">=", "<=", "=", "~", ">", "<" };

   /**
    * The entry at each index is the operator for the symbol at the same index in symbols.
    */
   private static final int[] symbolOps={ Token.NOT_EQUAL, Token.NOT_LIKE, Token.GE, Token.LE,
      Token.EQUAL, Token.LIKE, Token.GT, Token.LT };

   private final String exp;

   private final Set<String> names=new LinkedHashSet<>();

   private int pos;

   public Parser(String exp)
   {
      this.exp=exp;
   }

   public static Node parse(String exp) throws InvalidExpressionException
   {
      return new Parser(exp).parse();
   }

   public Node parse() throws InvalidExpressionException
   {
      Node root=or();
      // Any text left over after a complete expression is rejected.
      if (peek() >= 0)
         throw new IllegalCharacterException(peek(), pos);
      return root;
   }

   /**
    * The distinct field names of the expression, in order of appearance.
    */
   public String[] getFieldNames()
   {
      return names.toArray(new String[0]);
   }

   private Node or() throws InvalidExpressionException
   {
      Node node=and();
      // The loop builds a left-leaning tree, and since or sits above and, "a=1 | b=2 & c=3" parses
      // as a=1 | (b=2 & c=3).
      while (accept('|') || acceptWord("or"))
         node=new Node(Token.Or, node, and());
      return node;
   }

   private Node and() throws InvalidExpressionException
   {
      Node node=relation();
      while (accept('&') || acceptWord("and"))
         node=new Node(Token.And, node, relation());
      return node;
   }

   private Node relation() throws InvalidExpressionException
   {
      if (accept('(')) {
         Node node=or();
         expect(')');
         return node;
      }
      String field=word();
      // The set drops a name that appears again, so "a=1 | a=2" records a only once.
      names.add(field);
      int op=operator();
      Token value;
      if (op == Token.IS_NULL || op == Token.IS_NOT_NULL)
         value=new Token(Token.NULL, null);
      else if (op == Token.IN || op == Token.NOT_IN)
         value=(peek() == '(') ? set() : network();
      else
         value=value();
      return new Node(new Token(op, null), new Node(new Token(Token.FIELD, field), null, null),
         new Node(value, null, null));
   }

   private int operator() throws InvalidExpressionException
   {
      skipBlanks();
      for (int i=0; i < symbols.length; i++)
         if (exp.startsWith(symbols[i], pos)) {
            pos+=symbols[i].length();
            return symbolOps[i];
         }
      int start=pos;
      // Word operators are matched in any case. Only the underscore forms not_like and not_match
      // are recognised, so "not like" fails.
      switch (word().toLowerCase()) {
         case "like":
            return Token.LIKE;
         case "not_like":
            return Token.NOT_LIKE;
         case "match":
            return Token.MATCH;
         case "not_match":
            return Token.NOT_MATCH;
         case "in":
            return Token.IN;
         case "not":
            if (acceptWord("in"))
               return Token.NOT_IN;
            break;
         case "is":
            boolean not=acceptWord("not");
            if (acceptWord("null"))
               return not ? Token.IS_NOT_NULL : Token.IS_NULL;
            break;
         default:
            break;
      }
      // The message quotes the text consumed up to the failure.
      throw new InvalidExpressionException("Invalid operator at "+start+": "+exp.substring(start, pos));
   }

   private Token value() throws InvalidExpressionException
   {
      int ch=peek();
      if (ch == '"')
         return new Token(Token.STRING, string());
      if (ch == '-' || Character.isDigit(ch))
         return new Token(Token.NUMBER, number());
      int start=pos;
      switch (word().toLowerCase()) {
         case "null":
            return new Token(Token.NULL, null);
         case "true":
            return new Token(Token.BOOLEAN, Boolean.TRUE);
         case "false":
            return new Token(Token.BOOLEAN, Boolean.FALSE);
         default:
            throw new InvalidExpressionException("Invalid value at "+start+": "+exp.substring(start, pos));
      }
   }

   private Token set() throws InvalidExpressionException
   {
      expect('(');
      Set<Object> set=new LinkedHashSet<>();
      do {
         // Values are taken out of their tokens, and repeated values collapse in the set.
         set.add(value().value());
      } while (accept(','));
      expect(')');
      return new Token(Token.SET, set);
   }

   private Token network() throws InvalidExpressionException
   {
      skipBlanks();
      int start=pos;
      // Only digits, dots and slashes are scanned here, and Network then checks the ranges.
      while (pos < exp.length() && "0123456789./".indexOf(exp.charAt(pos)) >= 0)
         pos++;
      try {
         return new Token(Token.NETWORK, new Network(exp.substring(start, pos)));
      }
      catch (IllegalArgumentException e) {
         throw new InvalidExpressionException("Invalid network at "+start+": "+exp.substring(start, pos));
      }
   }

   private String string() throws InvalidExpressionException
   {
      StringBuilder sb=new StringBuilder();
      for (pos++; pos < exp.length(); pos++) {
         char ch=exp.charAt(pos);
         if (ch == '"') {
            pos++;
            return sb.toString();
         }
         if (ch == '\\' && pos+1 < exp.length() && exp.charAt(pos+1) == '"')
            ch=exp.charAt(++pos);
         sb.append(ch);
      }
      // A string with no closing quote fails here.
      throw new IllegalCharacterException(-1, pos);
   }

   private Number number() throws InvalidExpressionException
   {
      // The first character, a minus sign or a digit, is consumed before the loop, so "-" alone
      // reaches Long.parseLong("-") and is reported as an invalid number.
      int start=pos++;
      while (pos < exp.length() && (Character.isDigit(exp.charAt(pos)) || exp.charAt(pos) == '.'))
         pos++;
      String text=exp.substring(start, pos);
      try {
         // A dot makes a Double, and "1.2.3" fails in Double.valueOf.
         if (text.indexOf('.') >= 0)
            return Double.valueOf(text);
         long n=Long.parseLong(text);
         // A number that fits an int becomes an Integer, so 5 gives Integer while 3000000000 gives
         // Long.
         if (n == (int) n)
            return Integer.valueOf((int) n);
         return Long.valueOf(n);
      }
      catch (NumberFormatException e) {
         throw new InvalidExpressionException("Invalid number at "+start+": "+text);
      }
   }

   /**
    * A field name or keyword: a letter or '_', then letters, digits and '_', '.', '#', '$', '@',
    * '-'.
    */
   private String word() throws InvalidExpressionException
   {
      int ch=peek();
      if (!(Character.isLetter(ch) || ch == '_'))
         throw new IllegalCharacterException(ch, pos);
      int start=pos;
      // Dots and dashes are allowed, so "geo.city" and "src-ip" are each read as one name.
      while (pos < exp.length() && (Character.isLetterOrDigit(exp.charAt(pos)) || "_.#$@-".indexOf(exp.charAt(pos)) >= 0))
         pos++;
      return exp.substring(start, pos);
   }

   private boolean acceptWord(String word)
   {
      // At the end of the text end equals pos, so nothing matches.
      int end=(peek() >= 0) ? pos+word.length() : pos;
      // The character after the word must not continue a name, so acceptWord("or") does not match
      // the start of "order".
      if (end > pos && exp.regionMatches(true, pos, word, 0, word.length())
         && (end == exp.length() || !(Character.isLetterOrDigit(exp.charAt(end)) || exp.charAt(end) == '_'))) {
         pos=end;
         return true;
      }
      return false;
   }

   private boolean accept(char ch)
   {
      if (peek() == ch) {
         pos++;
         return true;
      }
      return false;
   }

   private void expect(char ch) throws InvalidExpressionException
   {
      if (!accept(ch))
         throw new IllegalCharacterException(peek(), pos);
   }

   /**
    * Skips blanks and returns the next character, or -1 at the end.
    */
   private int peek()
   {
      while (pos < exp.length() && Character.isWhitespace(exp.charAt(pos)))
         pos++;
      return pos < exp.length() ? exp.charAt(pos) : -1;
   }

   private void skipBlanks()
   {
      peek();
   }
}
