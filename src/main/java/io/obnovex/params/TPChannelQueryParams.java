/*
 * Holds an immutable set of optional filters for querying channels, and the private constructor
 * means instances come only from the nested Builder. Callers chain the setters, each of which
 * stores one value and returns the same Builder, then call build, which copies every builder field
 * into final fields once. Any filter never set stays null. The frozen filter is kept as the
 * three-value enum but exposed as a nullable Boolean through getFrozenType.
 */
package io.obnovex.params;

import io.obnovex.entity.channel.TPChannel;

import java.util.List;

public class TPChannelQueryParams {

    /**
     * Three states for the frozen filter; NONE means no frozen filter, and getFrozenType reports
     * it the same way as an unset value.
     */
    public enum TPChannelFrozenType {
        FROZEN, NOT_FROZEN, NONE
    }

    private final TPChannel lastChannel;
    private final String channelName;
    private final String category;
    private final String subCategory;
    private final String privateTag;
    /**
     * The list reference passed to the builder is kept as is, not copied, so later changes to that
     * list show through getMembers.
     */
    private final List<String> memberIds;
    private final TPChannelFrozenType frozenType;

    public TPChannel getLastChannel() { return lastChannel;}
    public String getChannelName() { return channelName; }
    public String getCategory() { return category; }
    public String getSubCategory() { return subCategory; }
    public String getPrivateTag() { return privateTag; }
    public List<String> getMembers() { return memberIds; }
    /**
     * Converts the enum into a nullable Boolean: FROZEN gives true, NOT_FROZEN gives false, and
     * both NONE and a null field give null, so callers can read null as no filtering by frozen
     * state.
     */
    public Boolean getFrozenType() {

        if(TPChannelFrozenType.FROZEN == frozenType) {
            return true;
        } else if (TPChannelFrozenType.NOT_FROZEN == frozenType) {
            return false;
        } else if (TPChannelFrozenType.NONE == frozenType) {
            return null;
        } else {
            return null;
        }
    }

    /**
     * Reads the builder's fields once, so changing the builder after build does not affect an
     * already built instance.
     */
    private TPChannelQueryParams(Builder builder) {
        lastChannel = builder.lastChannel;
        channelName = builder.channelName;
        category = builder.category;
        subCategory = builder.subCategory;
        privateTag = builder.privateTag;
        memberIds = builder.memberIds;
        frozenType = builder.frozenType;
    }

    @Override
    public String toString() {
        // Each value is wrapped in single quotes and a null field prints as the text null, e.g.
        // channelName='null'.
        StringBuilder result = new StringBuilder();
        result.append("TPChannelQueryParams{");
        result.append("lastChannel='");
        result.append(lastChannel);
        result.append("', channelName='");
        result.append(channelName);
        result.append("', category='");
        result.append(category);
        result.append("', subCategory='");
        result.append(subCategory);
        result.append("', privateTag='");
        result.append(privateTag);
        result.append("', members='");
        result.append(memberIds);
        result.append("', frozenType='");
        result.append(frozenType);
        result.append("'}");

        return result.toString();
    }

    /**
     * One Builder can be reused, since each build call makes a new params object from the
     * Builder's current fields.
     */
    public static class Builder {

        private TPChannel lastChannel;
        private String channelName;
        private String category;
        private String subCategory;
        private String privateTag;
        private List<String> memberIds;
        private TPChannelFrozenType frozenType;

        /**
         * @param lastChannel (Optional)
         * @return Builder
         */
        public Builder setLastChannel(TPChannel lastChannel){
            this.lastChannel = lastChannel;
            return this;
        }

        /**
         * @param channelName (Optional)
         * @return Builder
         */
        public Builder setChannelName(String channelName) {
            this.channelName = channelName;
            return this;
        }

        /**
         * @param category (Optional)
         * @return Builder
         */
        public Builder setCategory(String category) {
            this.category = category;
            return this;
        }

        /**
         * @param subCategory (Optional)
         * @return Builder
         */
        public Builder setSubCategory(String subCategory) {
            this.subCategory = subCategory;
            return this;
        }

        /**
         * @param privateTag (Optional)
         * @return Builder
         */
        public Builder setPrivateTag(String privateTag) {
            this.privateTag = privateTag;
            return this;
        }

        /**
         * @param memberIds (Optional)
         * @return Builder
         */
        public Builder setMemberIds(List<String> memberIds) {
            this.memberIds = memberIds;
            return this;
        }

        /**
         * @param frozenType (Optional)
         * @return Builder
         */
        public Builder setFrozenType(TPChannelFrozenType frozenType) {
            this.frozenType = frozenType;
            return this;
        }

        /**
         * No field is required or validated, so build on a fresh Builder yields params with every
         * filter null.
         */
        public TPChannelQueryParams build() {
            return new TPChannelQueryParams(this);
        }
    }
}
