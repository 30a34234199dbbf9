/*
 * Keeps at most one annotation per type in a HashMap and answers Jackson's Annotations lookups
 * from it. The map starts null and is created on the first put, and every reader treats null like
 * an empty map. merge joins two instances with the first winning per type, while the add methods
 * differ in whether an existing entry of the same type is replaced.
 */
package unnamed;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.HashMap;

public final class Annotations implements com.fasterxml.jackson.databind.util.Annotations
{
	/**
	 * Public and mutable; it may be null, and of() may key an entry by a class other than the
	 * annotation's own type.
	 */
	public HashMap<Class<?>, Annotation> annotations;

	public Annotations()
	{
	}

	public Annotations(HashMap<Class<?>, Annotation> map)
	{
		annotations = map;
	}

	// Entries of primary take precedence over those of secondary
	public static Annotations merge(Annotations primary, Annotations secondary)
	{
		// When one side is empty the other instance itself is returned, not a copy, so later puts
		// on the result also change that input.
		if ((primary == null) || (primary.annotations == null) || primary.annotations.isEmpty())
		{
			return secondary;
		}
		if ((secondary == null) || (secondary.annotations == null) || secondary.annotations.isEmpty())
		{
			return primary;
		}
		HashMap<Class<?>, Annotation> map = new HashMap<>();
		// Secondary goes in first so that primary's put on the same type overwrites it; if both
		// hold an annotation of type X, primary's is kept.
		for (Annotation ann : secondary.annotations.values())
		{
			map.put(ann.annotationType(), ann);
		}
		for (Annotation ann : primary.annotations.values())
		{
			map.put(ann.annotationType(), ann);
		}
		return new Annotations(map);
	}

	public static Annotations of(Class<?> cls, Annotation ann)
	{
		HashMap<Class<?>, Annotation> m = new HashMap<Class<?>, Annotation>(4);
		m.put(cls, ann);
		return new Annotations(m);
	}

	public final boolean putAnnotation(Annotation annotation)
	{
		if (annotations == null)
		{
			annotations = new HashMap<>();
		}
		Annotation old = annotations.put(annotation.annotationType(), annotation);
		// True when the type was new or held a non-equal annotation; replacing an annotation with
		// an equal one returns false.
		return (old == null || !old.equals(annotation));
	}

	public boolean addAnnotation(Annotation annotation)
	{
		return putAnnotation(annotation);
	}

	public boolean addIfAbsent(Annotation annotation)
	{
		// An existing entry of the same type is kept and false is returned, even if it differs.
		if (annotations != null && annotations.containsKey(annotation.annotationType()))
		{
			return false;
		}
		putAnnotation(annotation);
		return true;
	}

	public Iterable<Annotation> getAnnotations()
	{
		if (annotations == null || annotations.size() == 0)
		{
			return Collections.emptyList();
		}
		return annotations.values();
	}

	@Override
	@SuppressWarnings("unchecked")
	public <A extends Annotation> A get(Class<A> cls)
	{
		return (annotations == null) ? null : (A) annotations.get(cls);
	}

	@Override
	public boolean has(Class<?> cls)
	{
		return (annotations == null) ? false : annotations.containsKey(cls);
	}

	@Override
	public boolean hasOneOf(Class<? extends Annotation>[] annotationTypes)
	{
		if (annotations == null)
		{
			return false;
		}
		for (int i = 0, len = annotationTypes.length; i < len; ++i)
		{
			if (annotations.containsKey(annotationTypes[i]))
			{
				return true;
			}
		}
		return false;
	}

	@Override
	public int size()
	{
		return (annotations == null) ? 0 : annotations.size();
	}

	@Override
	public String toString()
	{
		return (annotations == null) ? "[null]" : annotations.toString();
	}
}
