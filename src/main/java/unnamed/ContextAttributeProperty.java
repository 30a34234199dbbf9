package unnamed;

/**
 * Virtual property whose value is looked up by attribute name
 * from the {@link lea} passed in at write time.
 */
public class ContextAttributeProperty
    extends vgc
{
    private static final long serialVersionUID = 1L;

    protected final String _attrName;

    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public ContextAttributeProperty(String attrName, jk0 member,
            os contextAnnotations, rv5 type)
    	{ this(attrName, member, contextAnnotations, type, member.h()); }
    
    public ContextAttributeProperty(String attrName, jk0 member,
            os contextAnnotations, rv5 type,
            kz5.b inclusion)
    {
        super(member, contextAnnotations, type, null, null, null, inclusion, null);
        _attrName = attrName;
    }

    /**
     * Copy constructor; the copy looks up the same attribute name.
     */
    public ContextAttributeProperty(ContextAttributeProperty src) {
        super(src);
        _attrName = src._attrName;
    }

    /**
     * Same as the four-argument constructor, whose inclusion comes from member.h().
     */
    public static ContextAttributeProperty construct(String attrName, jk0 member,
            os contextAnnotations, rv5 type)
    {
        return new ContextAttributeProperty(attrName, member, contextAnnotations, type);
    }

    /*
    /**********************************************************************
    /* Actual implementation
    /**********************************************************************
     */

    @Override
    public Object value(Object bean, xy5 gen, lea ctxt) throws Exception {
        // The bean is ignored; the value depends only on what ctxt holds under _attrName.
        return ctxt.getAttribute(_attrName);
    }

    @Override
    public vgc withConfig(vu6<?> config, wr intr, jk0 propDef, rv5 type)
    {
        // This property cannot be rebuilt from configuration; any call to withConfig fails.
        throw new IllegalStateException("Should not be called on this type");
    }
}
