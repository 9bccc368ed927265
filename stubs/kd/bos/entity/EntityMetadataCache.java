// Stand-in for the platform: reads entity metadata from the schema resource metadata.properties,
// where "entity" lists its fields and "entity.entry" the fields of one entry.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class EntityMetadataCache {
    private static Properties schema;

    public static synchronized MainEntityType getDataEntityType(String entity) {
        if (schema == null) {
            try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata.properties")) {
                Properties loaded = new Properties();
                loaded.load(in);
                schema = loaded;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return new MainEntityType(entity, schema);
    }
}
