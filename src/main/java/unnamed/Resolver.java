/*
 * Single-method hook that is handed a Jackson DeserializationContext during deserialization.
 */
package unnamed;

import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonMappingException;

public interface Resolver
{
    /**
     * Implementations report failure by throwing JsonMappingException.
     */
    void resolve(DeserializationContext request) throws JsonMappingException;
}
