// Stand-in of the Kingdee Cosmic platform: names an entity, one of its entries and the entry's source-bill field.
package kd.fi.er.model;

public class EntityInfo {

    private final String entityName;
    private final String entryName;
    private final String sourceName;

    private EntityInfo(Builder builder) {
        this.entityName = builder.entityName;
        this.entryName = builder.entryName;
        this.sourceName = builder.sourceName;
    }

    public String getEntityName() {
        return entityName;
    }

    public String getEntryName() {
        return entryName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public static class Builder {

        private String entityName;
        private String entryName;
        private String sourceName;

        public Builder entityName(String entityName) {
            this.entityName = entityName;
            return this;
        }

        public Builder entryName(String entryName) {
            this.entryName = entryName;
            return this;
        }

        public Builder sourceName(String sourceName) {
            this.sourceName = sourceName;
            return this;
        }

        public EntityInfo build() {
            return new EntityInfo(this);
        }
    }
}
