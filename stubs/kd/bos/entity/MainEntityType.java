// Stand-in for the platform: an entity's metadata, its own fields and each entry's fields.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class MainEntityType {
    private final String name;
    private final Properties schema;

    MainEntityType(String name, Properties schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public List<String> getFields() {
        return fields(name);
    }

    public List<String> getEntryFields(String entry) {
        return fields(name + "." + entry);
    }

    private List<String> fields(String key) {
        String value = schema.getProperty(key, "");
        return value.isEmpty() ? new ArrayList<>() : Arrays.asList(value.split(","));
    }
}
