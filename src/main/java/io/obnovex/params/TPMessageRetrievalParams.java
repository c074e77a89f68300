/*
 * Carries the options for fetching the messages of one channel. The channel is passed to the
 * Builder constructor, and the other options come from optional setters that each return the same
 * Builder. build passes the Builder to the constructor, which copies each field once. The sort
 * order is stored as the lowercase text oldest or latest rather than as the enum.
 */
package io.obnovex.params;

import io.obnovex.entity.channel.TPChannel;
import io.obnovex.entity.channel.TPMessage;

public class TPMessageRetrievalParams {

    public enum OrderBy {
        OLDEST, LATEST
    }

    private TPChannel channel;
    private TPMessage lastMessage;
    private String messageId;
    private String translationLanguage;
    /**
     * Null until setOrderBy is called; after that it holds only oldest or latest.
     */
    private String orderBy;

    public TPChannel getChannel() { return channel; }
    public TPMessage getLastMessage() {
        return lastMessage;
    }
    public String getMessageId() {
        return messageId;
    }
    public String getTranslationLanguage() {
        return translationLanguage;
    }
    public String getOrderBy() {
        return orderBy;
    }

    /**
     * Copies fields from the builder, so later builder changes do not reach this instance.
     */
    public TPMessageRetrievalParams(Builder builder) {
        this.channel = builder.channel;
        this.lastMessage = builder.lastMessage;
        this.messageId = builder.messageId;
        this.translationLanguage = builder.translationLanguage;
        this.orderBy = builder.orderBy;
    }

    /**
     * Shortcut for new Builder(channel); the channel is stored even when null, since nothing
     * checks it.
     */
    public static Builder builder(TPChannel channel) {
        return new Builder(channel);
    }

    public static class Builder {

        TPChannel channel;
        TPMessage lastMessage;
        String messageId;
        String translationLanguage;
        String orderBy;

        /**
         * @param channel (Required)
         */
        public Builder(TPChannel channel) {
            this.channel = channel;
        }

        /**
         * @param lastMessage (Optional)
         * @return Builder
         */
        public Builder setLastMessage(TPMessage lastMessage) {
            this.lastMessage = lastMessage;
            return this;
        }

        /**
         * @param messageId (Optional)
         * @return Builder
         */
        public Builder setMessageId(String messageId) {
            this.messageId = messageId;
            return this;
        }

        /**
         * @param translationLanguage (Optional)
         * @return Builder
         */
        public Builder setTranslationLanguage(String translationLanguage) {
            this.translationLanguage = translationLanguage;
            return this;
        }

        /**
         * @param orderBy (Optional) anything other than OLDEST gives "latest"
         * @return Builder
         */
        public Builder setOrderBy(OrderBy orderBy) {
            // Starts from latest so that a null argument also gives latest, then switches only for
            // OLDEST; e.g. setOrderBy(null) stores latest.
            this.orderBy = "latest";
            if(orderBy == OrderBy.OLDEST) {
                this.orderBy = "oldest";
            }
            return this;
        }

        public TPMessageRetrievalParams build() {
            return new TPMessageRetrievalParams(this);
        }


    }
}
