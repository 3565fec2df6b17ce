/*
 * Evaluates one filter condition: an operator code selects one of fourteen predicates, each
 * testing a record field value against a parsed Token. Most predicates reduce to the shared
 * compare method, which returns a sign like Comparable and converts between numeric, time, text
 * and boolean forms according to the token's kind. The two substring operators use a
 * collation-based StringSearch. The = and != operators treat text tokens as regular expressions,
 * and IN and NOT IN test membership in a set or network token, falling back to equality otherwise.
 * Null fields are settled before any conversion.
 */
package com.lanretro.archive.utils;

import java.util.Date;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class Operators
{
   //--------------------------------------------------------------------------
   private Operators() { 
   }

   //--------------------------------------------------------------------------
   public static final boolean evaluate(int op, Object field, Token value)
   {
      // The op code is a direct index into operations, so the array order is the operator
      // numbering and op must lie in 0..13; for example 4 is >= and 12 is IS NULL. Any other value
      // throws ArrayIndexOutOfBoundsException.
      return operations[op].evaluate(field, value);
   }

   //--------------------------------------------------------------------------
   private interface Operator {
      /**
       * Every entry except IS NULL and IS NOT NULL reads value.token without a null check, so
       * value must be non-null; field may be null.
       */
      boolean evaluate(Object field, Token value);
   }

   //--------------------------------------------------------------------------
   // Token kinds: 32 number, 33 text/regex, 34 time, 35 boolean, 36 set, 37 network, 255 null
   private static final Operator[] operations = { 
         // @formatter:off
         (field, value) -> compare(field, value) != 0,
         (field, value) -> compare(field, value) == 0,
         new Operator() {                                                       // ~
            // Each substring operator holds one StringSearch, reused on every call; the search
            // pattern's iterator is built fresh per call.
            private final StringSearch strSearch = new StringSearch();
            public final boolean evaluate(Object field, Token value) {
               // A null field matches only a null token. Otherwise this is a substring
               // search at the default primary strength, so case and accents are ignored.
               if (field == null) return (value.token == Token.NULL);
               // A non-null field never matches a null token.
               return ((value.token != Token.NULL) && 
                       (strSearch.search(field.toString(), StringSearch.getCollationElementIterator(value.value().toString())) > -1));
            }
         }, 
         new Operator() {                                                       // !~
            private final StringSearch strSearch = new StringSearch();
            public final boolean evaluate(Object field, Token value) {
               // Exact inverse of ~: a null field passes unless the token is null, and a null
               // token passes any non-null field.
               if (field == null) return (value.token != Token.NULL);
               // search gives -1 only when no start offset in the field matches, e.g. field
               // "Hello" with token "xyz".
               return ((value.token == Token.NULL) ||
                       (strSearch.search(field.toString(), StringSearch.getCollationElementIterator(value.value().toString())) == -1));
            }
         }, 
         (field, value) -> compare(field, value) >= 0,                          // >=	   
         (field, value) -> compare(field, value) > 0,                           // >
         (field, value) -> compare(field, value) <= 0,                          // <=
         (field, value) -> compare(field, value) < 0,                           // <
         (field, value) ->                                                      // =
                                 {
                                    // This null check runs before the regex path, so even a
                                    // pattern like ".*" never matches a null field.
                                    if (field == null) return (value.token == Token.NULL);
                                    // A text token is a case-insensitive regex searched anywhere
                                    // in the field's string form, because find is used rather than
                                    // matches: token "ab" matches field "xABy". The pattern is
                                    // compiled on every call, and an invalid one makes the result
                                    // false instead of throwing.
                                    if (value.token == Token.STRING)
                                        try {
                                           Pattern p=Pattern.compile((String)value.value(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                                           return p.matcher(field.toString()).find();
                                        } catch (PatternSyntaxException ignore) { return false; }
                                    // Other token kinds use compare, so a number token 5 equals
                                    // the string field "5" through parsing.
                                    return (compare(field, value) == 0);
                                },                
         (field, value) ->                                                      // !=
                                 {
                                    // Mirror of =: a null field passes unless the token is null,
                                    // and an invalid regex counts as no match, so the result is
                                    // true.
                                    if (field == null) return (value.token != Token.NULL);
                                    if (value.token == Token.STRING)
                                        try {
                                           Pattern p=Pattern.compile((String)value.value(), Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);
                                           return !p.matcher(field.toString()).find();
                                        } catch (PatternSyntaxException ignore) { return true; }
                                    return (compare(field, value) != 0);
                                 },
         (field, value) ->                                                      // IN
                                 {
                                    // Set tokens rely on the set's own contains, which goes by the
                                    // elements' equals: an Integer field 5 is not found in a set
                                    // holding Long 5.
                                    switch (value.token) {
                                       case Token.SET:
                                          Set<Object> set = (Set<Object>) value.value();
                                          return set.contains(field);
                                       // Network tokens accept only String, Integer or Long
                                       // fields; any other field type, and any token kind besides
                                       // set and network, drops out of the switch to plain
                                       // equality through compare.
                                       case Token.NETWORK:
                                          Network mask=(Network) value.value();
                                          if (field instanceof String) return mask.hasMember((String)field);
                                          if (field instanceof Integer) return mask.hasMember((int) field);
                                          if (field instanceof Long) return mask.hasMember((long) field);
                                    }
                                    
                                    return (compare(field, value) == 0);
                                 }, 
         (field, value) ->                                                      // NOT IN
                                 {
                                    // Negation of IN, case by case, including the fallback to
                                    // inequality through compare.
                                    switch (value.token) {
                                       case Token.SET:
                                          Set<Object> set = (Set<Object>) value.value();
                                          return !set.contains(field);
                                       case Token.NETWORK:
                                          Network mask=(Network) value.value();
                                          if (field instanceof String) return !mask.hasMember((String)field);
                                          if (field instanceof Integer) return !mask.hasMember((int) field);
                                          if (field instanceof Long) return !mask.hasMember((long) field);
                                    }
                                    
                                    return (compare(field, value) != 0);
                                 },
         (field, value) -> field == null,                                       // IS NULL
         (field, value) -> field != null                                        // IS NOT NULL
       };
       
   //--------------------------------------------------------------------------
   private static final int compare(Object field, Token value)
   {
      // A null field equals only a null token and otherwise sorts below any value, so null < 3 is
      // true and null >= 3 is false.
      if (field == null) return (value.token == Token.NULL ? 0 : -1);

      switch (value.token)
      {
         case Token.NUMBER:
            // The number token is converted to the field's numeric type, not the reverse: an
            // Integer field 3 against token 3.7 compares 3 with intValue 3 and counts as equal.
            Number num=(Number)value.value();

            if (field instanceof Integer) return Integer.compare((Integer)field, num.intValue());
            if (field instanceof Long) return Long.compare((Long)field, num.longValue());
            if (field instanceof Double) return Double.compare((Double) field, num.doubleValue());
            // For Date fields the token's type picks the unit: an Integer token is compared with
            // TimeUtils.seconds of the Date's milliseconds, a Long token with the milliseconds
            // directly.
            if (field instanceof Date) {
               if (num instanceof Integer) return TimeUtils.compare(TimeUtils.seconds(((Date) field).getTime()), num.intValue());
               if (num instanceof Long) return Long.compare(((Date) field).getTime(), num.longValue());
            }

            // String fields are parsed in the token's numeric type; text that fails to parse drops
            // to the string fallback at the end, e.g. "abc" against 5 compares "abc" with
            // value.toString().
            if (field instanceof String) {
               try {
                  if (num instanceof Integer) return Integer.compare(Integer.parseInt((String) field), (Integer) num);
                  if (num instanceof Long) return Long.compare(Long.parseLong((String) field), (Long)num);
                  if (num instanceof Double) return Double.compare(Double.parseDouble((String) field), (Double) num);
               } catch (NumberFormatException ex) { }
            }

            break;
         // Kind 34 is the time kind in the list above. A String field that TimeUtils.parse rejects
         // counts as below the token, so < matches it and >= does not.
         case 34:
            Long time=(Long)value.value();

            if (field instanceof String) {
               try {
                  long t=TimeUtils.parse((String) field);
                  return Long.compare(t, time);
               } catch (Exception ex) { return -1; }
            }
            if (field instanceof Long) return Long.compare((Long) field, time);
            if (field instanceof Integer) return TimeUtils.compare((Integer)field, TimeUtils.seconds(time));
            if (field instanceof Date) return Long.compare(((Date)field).getTime(), time);
            
            break;
         case Token.STRING:
            // Character comparison ignoring case, so "abc" equals "ABC".
            return field.toString().compareToIgnoreCase((String)value.value());

         case Token.BOOLEAN:
            Boolean b=(Boolean)value.value();

            if (field instanceof Boolean) return ((Boolean)field).compareTo(b);
            // Non-Boolean fields go through Boolean.valueOf on their string form, so only "true"
            // in any case becomes true; "yes" or 1 compare as false.
            return Boolean.valueOf(field.toString()).compareTo(b);
         case Token.NULL:
            // A non-null field always sorts above a null token, so = gives false and > gives true.
            return 1;
      }

      // Fallback for token kinds and field types not handled above: the field is compared directly
      // only if it is Comparable and of the same class as the token object; otherwise both string
      // forms are compared ignoring case.
      if ((field.getClass()==value.getClass()) && (field instanceof Comparable<?>))
         return ((Comparable<Object>)field).compareTo(value);

      return field.toString().compareToIgnoreCase(value.toString());
   }
   // @formatter:on
}
