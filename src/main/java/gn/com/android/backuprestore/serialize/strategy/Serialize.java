/*
 * Strategy contract: turn one module's entities into one or more encoded byte arrays, reporting
 * progress through the given Feedback.
 */
package gn.com.android.backuprestore.serialize.strategy;

import gn.com.android.backuprestore.serialize.Feedback;
import gn.com.android.backuprestore.serialize.entity.Entity;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;

public interface Serialize {
    List<byte[]> serialize(List<Entity> list, Feedback feedback)throws IOException,JsonGenerationException,JsonMappingException;
}
