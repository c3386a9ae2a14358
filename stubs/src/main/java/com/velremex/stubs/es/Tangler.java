/*
 * Stands in for the ingest processors of the maker's Elasticsearch plugin (the ingest one and the
 * reindex one): tangles the fields a pipeline names with the project's type handlers, keyed by the
 * index name, from the keys of the service's config dir.
 */
package com.velremex.stubs.es;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.velremex.crypto.CryptoEngine;
import com.velremex.crypto.engine.JavaCryptoEngine;
import com.velremex.crypto.key.FieldKeyGenerator;
import com.velremex.crypto.key.FileSeedStore;
import com.velremex.model.TangleType;
import com.velremex.types.TypeHandler;
import com.velremex.types.TypeHandlerFactory;

import java.util.HashMap;
import java.util.Map;

class Tangler {

    /**
     * The keyring a reindex for key rotation brings, beside keyring.json in the config dir.
     */
    static final String NEW_KEYRING = "new-keyring.json";

    private final Map<String, CryptoEngine> engines = new HashMap<>();

    /**
     * Runs the pipeline's processors on source for the index: each field "type:field" is tangled
     * with that index's key. The reindex processor first untangles the field with the key of its
     * old_index. The values given are kept in clear.
     */
    void process(JsonNode pipeline, String index, ObjectNode source, ObjectNode clear) {
        for (JsonNode processor : pipeline.path("processors")) {
            JsonNode config = processor.elements().next();
            String oldIndex = config.path("old_index").asText(null);
            for (JsonNode typeAndField : config.path("field")) {
                String[] parts = typeAndField.asText().split(":", 2);
                JsonNode value = source.get(parts[1]);
                if (value == null || value.isNull()) {
                    continue;
                }
                TangleType type = TangleType.findByType(parts[0]);
                TypeHandler handler = TypeHandlerFactory.fetchHandler(type);
                String given = oldIndex == null ? value.asText()
                        : (String) handler.decrypt(type, oldIndex, parts[1], value.asText(), engine(oldIndex));
                clear.put(parts[1], given);
                source.put(parts[1], (String) handler.encrypt(type, index, parts[1], given, engine(index)));
            }
        }
    }

    /**
     * The engine for the keyring that holds the index's key: keyring.json, else new-keyring.json.
     * With neither, keyring.json's, which falls back as the service's engine does.
     */
    private CryptoEngine engine(String index) {
        return engines.computeIfAbsent(index, name -> {
            FileSeedStore seedStore = new FileSeedStore.Builder().build();
            if (seedStore.fetchSeedFor(name) == null) {
                FileSeedStore rotated = new FileSeedStore.Builder().setKeyringFileName(NEW_KEYRING).build();
                if (rotated.fetchSeedFor(name) != null) {
                    seedStore = rotated;
                }
            }
            return new JavaCryptoEngine(new FieldKeyGenerator(seedStore));
        });
    }
}
