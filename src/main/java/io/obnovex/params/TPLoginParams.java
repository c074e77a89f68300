/*
 * Immutable set of login inputs, put together by the nested Builder. Its constructor takes the two
 * required values, and each optional setter returns the same builder so calls can be chained.
 * build then copies every field into a new object whose fields are final and can only be read
 * through getters. Nothing is checked at any step, so a TOKEN login with no token, or a null user
 * id, passes build unchanged.
 */
package io.obnovex.params;

import com.google.gson.JsonObject;

import java.io.File;

/**
 * What ObnoVex.login sends. The login type picks the endpoint; TOKEN also needs the login token.
 */
public class TPLoginParams {

    public enum LoginType {
        ANONYMOUS, TOKEN
    }

    /**
     * These mirror the builder fields one for one, and once built nothing reassigns them; the JSON
     * metadata is held by reference, not copied.
     */
    private final String userId;
    private final LoginType loginType;
    private final String loginToken;
    private final String userName;
    private final String profileImageUrl;
    /**
     * A file and a URL can both be set, and both are kept here.
     */
    private final File profileImageFile;
    private final JsonObject metaData;
    private final String translationLanguage;

    public String getUserId() { return userId; }
    public LoginType getLoginType() { return loginType; }
    public String getLoginToken() { return loginToken; }
    public String getUserName() { return userName; }
    public String getProfileImageUrl() { return profileImageUrl; }
    public File getProfileImageFile() { return profileImageFile; }
    public JsonObject getMetaData() { return metaData; }
    public String getTranslationLanguage() { return translationLanguage; }

    /**
     * Private, so instances come only from Builder.build; it reads the builder's private fields
     * directly, which Java allows for a nested class.
     */
    private TPLoginParams(Builder builder) {
        userId = builder.userId;
        loginType = builder.loginType;
        loginToken = builder.loginToken;
        userName = builder.userName;
        profileImageUrl = builder.profileImageUrl;
        profileImageFile = builder.profileImageFile;
        metaData = builder.metaData;
        translationLanguage = builder.translationLanguage;
    }

    /**
     * Setters may be called in any order and more than once, and the last value wins; an optional
     * value never set stays null.
     */
    public static class Builder {

        /**
         * Final because the constructor is the only place these required values are given.
         */
        private final String userId;
        private final LoginType loginType;
        private String loginToken;
        private String userName;
        private String profileImageUrl;
        private File profileImageFile;
        private JsonObject metaData;
        private String translationLanguage;

        /**
         * @param userId (Required)
         * @param loginType (Required)
         */
        public Builder(String userId, LoginType loginType) {
            this.userId = userId;
            this.loginType = loginType;
        }

        /**
         * @param loginToken (Required for TOKEN)
         * @return Builder
         */
        public Builder setLoginToken(String loginToken) {
            this.loginToken = loginToken;
            return this;
        }

        /**
         * @param userName (Optional)
         * @return Builder
         */
        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        /**
         * @param profileImageUrl (Optional) not sent when a profile image file is set
         * @return Builder
         */
        public Builder setProfileImageUrl(String profileImageUrl) {
            this.profileImageUrl = profileImageUrl;
            return this;
        }

        /**
         * @param profileImageFile (Optional)
         * @return Builder
         */
        public Builder setProfileImageFile(File profileImageFile) {
            this.profileImageFile = profileImageFile;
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
         * @param translationLanguage (Optional)
         * @return Builder
         */
        public Builder setTranslationLanguage(String translationLanguage) {
            this.translationLanguage = translationLanguage;
            return this;
        }

        /**
         * Each call makes a new object from the builder's current state. One builder can therefore
         * build several params, and setter calls made afterwards do not change params already
         * built.
         */
        public TPLoginParams build() {
            return new TPLoginParams(this);
        }
    }
}
