/*
 * Serializes a virtual JSON property whose value is not read from the bean but fetched from the
 * SerializerProvider's per-call attributes under a fixed attribute name. The constructors pass the
 * property metadata and inclusion rule up to VirtualBeanPropertyWriter, and at write time value()
 * looks the stored name up on the provider.
 */
package unnamed;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedClass;
import com.fasterxml.jackson.databind.introspect.BeanPropertyDefinition;
import com.fasterxml.jackson.databind.ser.VirtualBeanPropertyWriter;
import com.fasterxml.jackson.databind.util.Annotations;

/**
 * Virtual property whose value is looked up by attribute name
 * from the {@link SerializerProvider} passed in at write time.
 */
public class ContextAttributeProperty
    extends VirtualBeanPropertyWriter
{
    private static final long serialVersionUID = 1L;

    protected final String _attrName;

    /*
    /**********************************************************************
    /* Life-cycle
    /**********************************************************************
     */

    public ContextAttributeProperty(String attrName, BeanPropertyDefinition member,
            Annotations contextAnnotations, JavaType type)
    	{ this(attrName, member, contextAnnotations, type, member.findInclusion()); }
    
    public ContextAttributeProperty(String attrName, BeanPropertyDefinition member,
            Annotations contextAnnotations, JavaType type,
            JsonInclude.Value inclusion)
    {
        // Among the optional writer settings only the inclusion value is supplied; the others are
        // passed as null.
        super(member, contextAnnotations, type, null, null, null, inclusion, null);
        _attrName = attrName;
    }

    public ContextAttributeProperty(ContextAttributeProperty src) {
        // The copy keeps the same attribute name, so it reads the same attribute.
        super(src);
        _attrName = src._attrName;
    }

    /**
     * Same as the four-argument constructor, whose inclusion comes from member.findInclusion().
     */
    public static ContextAttributeProperty construct(String attrName, BeanPropertyDefinition member,
            Annotations contextAnnotations, JavaType type)
    {
        return new ContextAttributeProperty(attrName, member, contextAnnotations, type);
    }

    /*
    /**********************************************************************
    /* Actual implementation
    /**********************************************************************
     */

    @Override
    public Object value(Object bean, JsonGenerator gen, SerializerProvider ctxt) throws Exception {
        // The bean is ignored; a name with no attribute set gives null, which is then handled by
        // the inclusion settings like any null value.
        return ctxt.getAttribute(_attrName);
    }

    @Override
    public VirtualBeanPropertyWriter withConfig(MapperConfig<?> config, AnnotatedClass intr, BeanPropertyDefinition propDef, JavaType type)
    {
        // Instances must be built through the constructors or construct with an explicit attribute
        // name; this configuration-driven route is refused with IllegalStateException.
        throw new IllegalStateException("Should not be called on this type");
    }
}
