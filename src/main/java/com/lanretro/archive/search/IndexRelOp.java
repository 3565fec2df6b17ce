/*
 * Evaluates one relational operator against a field's index terms by OR-ing into hits the blocks
 * and offset of every term that satisfies it. The operators sit in an array indexed by the token
 * code, so the array order fixes which operator each code selects. A null field means the field
 * has no terms in the current index entry, and each operator decides separately whether that case
 * clears hits or returns them as passed.
 */
package com.lanretro.archive.search;

import com.lanretro.archive.idx.Field;
import com.lanretro.archive.idx.Term;
import com.lanretro.archive.utils.Hits;
import com.lanretro.archive.utils.Network;

import java.util.Collection;
import java.util.Set;
import java.util.regex.Pattern;

abstract class IndexRelOp 
{
	static final Hits evaluate(int op, Field field, Object value, Hits hits) 
	{
		// An op code outside the array throws ArrayIndexOutOfBoundsException.
		return operations[op].eval(field, value, hits);
	}
	
	abstract Hits eval(Field field, Object value, Hits hits);
	
	private static final IndexRelOp[] operations = new IndexRelOp[]
	{
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				// With no terms, a null value clears hits and any other value returns them
				// unchanged.
				if (field == null)
					return (value == null) ? hits.clear() : hits;

				Collection<Term> terms = field.getTerms();
				// The blocks of every term that is not equal to the value are added.
				terms.stream().filter(t -> !t.equals(value)).forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},
		
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ?  hits : hits.clear();

				Collection<Term> terms = field.getTerms();

				// Strings are equal ignoring case, so several terms may be equal.
				for(Term term : terms) {
					if (term.equals(value)) {
						hits.or(term.getBlocks(), term.getOffset());
					}
				}
				
				return hits;
			}
		},
		
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ?  hits : hits.clear();

				Collection<Term> terms = field.getTerms();
				// Matching uses Term.like against the value.
				terms.stream().filter(t -> t.like(value)).forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},
		
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ? hits.clear() : hits;

				Collection<Term> terms = field.getTerms();
				// Adds the blocks of every term for which like is false.
				terms.stream().filter(t -> !t.like(value)).forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},

		// >=
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				// Every ordering comparison clears hits when the field is absent, whatever the
				// value is.
				if (field == null)
					return hits.clear();

				Collection<Term> terms = field.getTerms();
				// With terms 3, 5 and 8 and value 5, the blocks of 5 and 8 are added.
				terms.stream().filter(t -> t.compareToObject(value) >= 0)
					.forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},
				
		// >
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return hits.clear();

				Collection<Term> terms = field.getTerms();
				terms.stream().filter(t -> t.compareToObject(value) > 0)
					.forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},

		// <=
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return hits.clear();

				Collection<Term> terms = field.getTerms();
				terms.stream().filter(t -> t.compareToObject(value) <= 0)
					.forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},

		// <
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return hits.clear();

				Collection<Term> terms = field.getTerms();
				terms.stream().filter(t -> t.compareToObject(value) < 0)
					.forEach(t -> hits.or(t.getBlocks(), t.getOffset())); 
				return hits;
			}
		},

		// =~
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ? hits : hits.clear();
				
				// A value that is not a String clears hits. As in the full evaluation, the pattern
				// is found anywhere in the term text, ignoring case: "ab" matches "xABc".
				if (value instanceof String)
				{
					Collection<Term> terms = field.getTerms();
					// The pattern is compiled once per evaluation. An invalid pattern throws, and
					// the caller's per-file catch then skips that file.
					Pattern pattern = Pattern.compile((String) value, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE);

					for (var term : terms) {
						if (pattern.matcher(term.toString()).find()) {
							hits.or(term.getBlocks(), term.getOffset());
						}
					}
				}
				else
					hits.clear();
				return hits;
			}
		},

		// !~
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits) 
			{
				if (field == null)
					return (value == null) ? hits.clear() : hits;
				
				if (value instanceof String)
				{
					Collection<Term> terms = field.getTerms();
					// Unlike =~, String.matches needs the whole term to match and is
					// case-sensitive, so "ab" against the term "xABc" adds that term's blocks. A
					// value that is not a String leaves hits unchanged.
					terms.stream().filter(t -> !t.toString().matches((String) value))
						.forEach(t -> hits.or(t.getBlocks(), t.getOffset()));
				}
				return hits;
			}
		},
		
		// IN
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ? hits : hits.clear();
				
				if (value instanceof Set<?>)
				{
					Set<?> set = (Set<?>) value;
					Collection<Term> terms = field.getTerms();
					
					for (var term : terms) {
						// Membership is tested on the term's raw text object, so the set elements
						// must be of the same type as the text.
						if (set.contains(term.text())) {
							hits.or(term.getBlocks(), term.getOffset());
						}
					}
				}
				else if (value instanceof Network)
				{
					Network mask = (Network) value;
					Collection<Term> terms = field.getTerms();
					
					for (var term : terms) {
						Object text = term.text();
						boolean has = false;
						// The text's type picks the hasMember overload; text of any other type
						// never counts as a member.
						if (text instanceof String)
							has = mask.hasMember((String) text);
						else if (text instanceof Integer)
							has = mask.hasMember(((Integer) text).intValue());
						else if (text instanceof Long)
							has = mask.hasMember(((Long) text).longValue());
						
						if (has) {
							hits.or(term.getBlocks(), term.getOffset());
						}
					}
				}
				else
					hits.clear();
				
				return hits;
			}
		},
		
		// NOT IN
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return (value == null) ? hits.clear() : hits;
				
				if (value instanceof Set<?>)
				{
					Set<?> set = (Set<?>) value;
					Collection<Term> terms = field.getTerms();
					terms.stream().filter(t -> !set.contains(t.text()))
						.forEach(t -> hits.or(t.getBlocks(), t.getOffset()));
				}
				else if (value instanceof Network)
				{
					Network mask = (Network) value;
					Collection<Term> terms = field.getTerms();

					for (var term : terms) {
						Object text = term.text();
						boolean has = false;
						if (text instanceof String)
							has = mask.hasMember((String) text);
						else if (text instanceof Integer)
							has = mask.hasMember(((Integer) text).intValue());
						else if (text instanceof Long)
							has = mask.hasMember(((Long) text).longValue());
						
						// Terms whose text is not a String, Integer or Long keep has false, so
						// their blocks are added here.
						if (!has) {
							hits.or(term.getBlocks(), term.getOffset());
						}
					}
				}

				// Unlike IN, a value that is neither a Set nor a Network leaves hits unchanged.
				return hits;
			}
		},

		// Field Exists
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				if (field == null)
					return hits;
				
				final Collection<Term> terms = field.getTerms();
				
				for (var term : terms) {
					if (term.equals(value)) {
						hits.or(term.getBlocks(), term.getOffset());
						// Stops at the first equal term, so at most one term's blocks are added.
						break;
					}
				}
				return hits;
			}
		},
		
		// Field Not Exists
		new IndexRelOp() {
			@Override public final Hits eval(Field field, Object value, Hits hits)
			{
				// Adds the blocks of every term that is not equal to the value; an absent field
				// clears hits.
				if (field == null)
					return hits.clear();
				
				Collection<Term> terms = field.getTerms();
				terms.stream().filter(t -> !t.equals(value))
					.forEach(t -> hits.or(t.getBlocks(), t.getOffset()));
				return hits;
			}
		}
	};
}
