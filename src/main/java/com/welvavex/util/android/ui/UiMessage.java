package com.welvavex.util.android.ui;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

/**
 * A title and message for the user. It travels inside task results as text: packToString gives
 * the text and unpackFromString reads it back.
 */
public class UiMessage {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    /** The packed text is a JSON object with this single field, holding title and message. */
    private static final String PACKED_FIELD = "uiMessage";
    private static final String TITLE = "title";
    private static final String MESSAGE = "message";

    private final String title;
    private final String message;

    public UiMessage(String title, String message) {
        this.title = title;
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public String getMessage() {
        return message;
    }

    public String packToString() {
        ObjectNode root = MAPPER.createObjectNode();
        ObjectNode packed = root.putObject(PACKED_FIELD);
        packed.put(TITLE, title);
        packed.put(MESSAGE, message);
        return root.toString();
    }

    /**
     * @return the message packed in the text, or null when the text is not a packed message
     */
    public static UiMessage unpackFromString(String packed) {
        if (packed == null) {
            return null;
        }
        try {
            JsonNode node = MAPPER.readTree(packed);
            JsonNode fields = node == null ? null : node.get(PACKED_FIELD);
            if (fields == null || !fields.isObject()) {
                return null;
            }
            return new UiMessage(text(fields, TITLE), text(fields, MESSAGE));
        } catch (IOException e) {
            return null;
        }
    }

    private static String text(JsonNode fields, String name) {
        JsonNode value = fields.get(name);
        return value == null || value.isNull() ? null : value.asText();
    }

    @Override
    public String toString() {
        return title + ": " + message;
    }
}
