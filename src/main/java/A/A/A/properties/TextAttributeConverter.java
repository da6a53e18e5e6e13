package A.A.A.properties;

import java.awt.font.TextAttribute;
import java.util.HashMap;
import java.util.Map;

import app.util.ClassNames;

/**
 * The implementation of the TextAttribute Converter
 */
class TextAttributeConverter extends ValueConverter2
{

    // Map of all attributes by their serialized name
    private  static final Map<String, TextAttribute> nameToAttribute = new HashMap();

    // Map of the attribute name by attribute
    private static final Map<TextAttribute,String> attributeToName = new HashMap();

    /**
     * Fills both static maps once, from the properties of TextAttribute whose type is
     * TextAttribute. If the context has no BeanIntrospector, the maps stay empty and the next call
     * tries again.
     */
    private static void registerAttributes(ConversionContext namespaceContext)
    {
        if (!nameToAttribute.isEmpty()){
            return ;
        }

        BeanIntrospector reflection = (BeanIntrospector) namespaceContext.lookup(BeanIntrospector.class);
        if(reflection != null) {
            for (PropertyInfo property : reflection.getMemberProperties(TextAttribute.class)) {
                if (TextAttribute.class.isAssignableFrom(ClassNames.rawClass(property.getType()))) {
                    TextAttribute attribute = (TextAttribute) property.readValue(null);
                    String name = property.getName();
                    nameToAttribute.put(name, attribute);
                    attributeToName.put(attribute, name);

                }
            }
        }
    }

    @Override
    public boolean accepts(Object value, ConversionContext namespaceContext)
    {
        registerAttributes(namespaceContext);
        return value instanceof TextAttribute;
    }

    /**
     * Returns the serialized name of the given TextAttribute.
     */
    @Override
    public String serialize(Object obj, ConversionContext namespaceContext)
    {
        // serialize and deserialize do not fill the maps themselves. They depend on accepts or
        // acceptsString having run first, and they return null for an unknown attribute or name.
        TextAttribute ta = (TextAttribute) obj;
        return  (attributeToName.get(ta));
    }

    /**
     * Returns the TextAttribute instance for the given string value.
     */
    @Override
    public Object deserialize(String text, ConversionContext namespaceContext)
    {
        return  nameToAttribute.get(text);
    }

    /**
     * True if the text parameter holds a valid TextAttribute string value.
     */
    @Override
    public boolean acceptsString(String text, ConversionContext namespaceContext)
    {
        registerAttributes(namespaceContext);
        return  nameToAttribute.containsKey(text);
    }
}
