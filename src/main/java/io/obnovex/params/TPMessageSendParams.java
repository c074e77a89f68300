/*
 * Immutable set of what one message send carries, built the same way as the login params. The
 * Builder takes the channel, the message type and the content type as required values, and the
 * optional setters chain. build copies every field into final ones that can only be read through
 * getters. The builder checks no combination of content type, text, file or link, so a FILE send
 * with no file builds without error.
 */
package io.obnovex.params;

import com.google.gson.JsonObject;

import io.obnovex.entity.channel.TPChannel;

import java.io.File;
import java.util.List;

/**
 * What ObnoVex.sendMessage sends. TEXT content may carry a link as fileUrl; FILE content uploads
 * the file.
 */
public class TPMessageSendParams {

    /**
     * A second, independent enum from the content type below; the builder accepts any pairing of
     * the two.
     */
    public enum MessageType {
        TEXT, HIDDEN, CUSTOM
    }

    public enum ContentType {
        TEXT, FILE
    }

    private final TPChannel channel;
    private final MessageType messageType;
    private final ContentType contentType;
    private final String text;
    /**
     * Both lists are stored as given rather than copied, so changing a list after build also
     * changes what these params hold.
     */
    private final List<String> mentions;
    private final String parentMessageId;
    private final JsonObject metaData;
    private final String fileUrl;
    private final File file;
    private final List<String> translationLanguages;

    public TPChannel getChannel() { return channel; }
    public MessageType getMessageType() { return messageType; }
    public ContentType getContentType() { return contentType; }
    public String getText() { return text; }
    public List<String> getMentions() { return mentions; }
    public String getParentMessageId() { return parentMessageId; }
    public JsonObject getMetaData() { return metaData; }
    public String getFileUrl() { return fileUrl; }
    public File getFile() { return file; }
    public List<String> getTranslationLanguages() { return translationLanguages; }

    /**
     * Private, so instances come only from Builder.build.
     */
    private TPMessageSendParams(Builder builder) {
        channel = builder.channel;
        messageType = builder.messageType;
        contentType = builder.contentType;
        text = builder.text;
        mentions = builder.mentions;
        parentMessageId = builder.parentMessageId;
        metaData = builder.metaData;
        fileUrl = builder.fileUrl;
        file = builder.file;
        translationLanguages = builder.translationLanguages;
    }

    public static class Builder {

        /**
         * The three required values are final in the builder as well. A different channel or kind
         * therefore needs a new builder.
         */
        private final TPChannel channel;
        private final MessageType messageType;
        private final ContentType contentType;
        private String text;
        private List<String> mentions;
        private String parentMessageId;
        private JsonObject metaData;
        private String fileUrl;
        private File file;
        private List<String> translationLanguages;

        /**
         * @param channel (Required)
         * @param messageType (Required)
         * @param contentType (Required)
         */
        public Builder(TPChannel channel, MessageType messageType, ContentType contentType) {
            this.channel = channel;
            this.messageType = messageType;
            this.contentType = contentType;
        }

        /**
         * @param text (Optional)
         * @return Builder
         */
        public Builder setText(String text) {
            this.text = text;
            return this;
        }

        /**
         * @param mentions (Optional) user ids
         * @return Builder
         */
        public Builder setMentions(List<String> mentions) {
            // Keeps the caller's list reference; an empty list and null are each kept exactly as
            // passed.
            this.mentions = mentions;
            return this;
        }

        /**
         * @param parentMessageId (Optional)
         * @return Builder
         */
        public Builder setParentMessageId(String parentMessageId) {
            this.parentMessageId = parentMessageId;
            return this;
        }

        /**
         * @param metaData (Optional)
         * @return Builder
         */
        public Builder setMetaData(JsonObject metaData) {
            this.metaData = metaData;
            return this;
        }

        /**
         * @param fileUrl (Optional) a link, sent with TEXT content only
         * @return Builder
         */
        public Builder setFileUrl(String fileUrl) {
            this.fileUrl = fileUrl;
            return this;
        }

        /**
         * @param file (Required for FILE content)
         * @return Builder
         */
        public Builder setFile(File file) {
            this.file = file;
            return this;
        }

        /**
         * @param translationLanguages (Optional)
         * @return Builder
         */
        public Builder setTranslationLanguages(List<String> translationLanguages) {
            this.translationLanguages = translationLanguages;
            return this;
        }

        /**
         * Each call builds a fresh params object from the current builder state. Earlier builds
         * keep their own values, except that they share the same list and JSON objects.
         */
        public TPMessageSendParams build() {
            return new TPMessageSendParams(this);
        }
    }
}
