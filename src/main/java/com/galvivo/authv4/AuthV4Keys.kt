/*
 * Defines string key constants, each prefixed with "authv4." and grouped by topic: device id,
 * agreement state, app-version download checks, device-check attributes, serialized player info
 * and a sign-in flag.
 */
package com.galvivo.authv4

object AuthV4Keys {
    val DID = "authv4.did"

    val AGREEMENT_REVIEW_URL = "authv4.agreement_review_url"
    val AGREEMENT_VERSION_TERMS = "authv4.agreement_version_terms"
    val AGREEMENT_AGREED_DATA = "authv4.agreement_agreed_data"

    val AGREEMENT_AGREED_EVER = "authv4.agreement_agreed_ever"
    val AGREEMENT_IS_SENT_BEFORE_LOGIN = "authv4.agreement_is_sent_before_login"
    val AGREEMENT_SENT_PLAYER_LIST = "authv4.agreement_sent_player_list"
    /**
     * The constant name and its string differ here ("LOCAL_VERSION" against "local_ver"). Code
     * matching on this key compares the string, so renaming the constant is harmless but editing
     * the text gives a new key.
     */
    val AGREEMENT_LOCAL_VERSION = "authv4.agreement_local_ver"
    val AGREEMENT_LOCAL_FILE_NAME = "authv4.agreement_local_file"

    /**
     * These two keys have separate strings ("prepare_download_check_app_ver" and
     * "download_check_app_ver"), so each holds its own value.
     */
    val PREPARE_DOWNLOAD_CHECK_APP_VERSION = "authv4.prepare_download_check_app_ver"
    val DOWNLOAD_CHECK_APP_VERSION = "authv4.download_check_app_ver"

    /**
     * The device-check group uses one key per attribute, all sharing the "authv4.devicecheck_"
     * prefix.
     */
    val DEVICECHECK_COUNTRY = "authv4.devicecheck_country"
    val DEVICECHECK_LANGUAGE = "authv4.devicecheck_language"
    val DEVICECHECK_GAME_LANGUAGE = "authv4.devicecheck_game_language"
    val DEVICECHECK_DEVICE_MODEL = "authv4.devicecheck_device_model"
    val DEVICECHECK_OS_VERSION = "authv4.devicecheck_os_version"
    val DEVICECHECK_OS_API_LEVEL = "authv4.devicecheck_os_api_level"
    val DEVICECHECK_IS_ROOTING = "authv4.devicecheck_is_rooting"
    val DEVICECHECK_ADVERTISING_ID = "authv4.devicecheck_advertising_id"
    val DEVICECHECK_MAC = "authv4.devicecheck_mac"
    val DEVICECHECK_DEVICE_ID = "authv4.devicecheck_device_id"
    val DEVICECHECK_ANDROID_ID = "authv4.devicecheck_android_id"
    val DEVICECHECK_MDN = "authv4.devicecheck_mdn"
    val DEVICECHECK_EMULATOR = "authv4.devicecheck_emulator"
    val DEVICECHECK_ZONE = "authv4.devicecheck_zone"
    val DEVICECHECK_DID = "authv4.devicecheck_did"
    val DEVICECHECK_APP_VERSION = "authv4.devicecheck_app_version"

    /**
     * The constant name says serialize, but the key text ends in "player_info_json".
     */
    val PLAYER_INFO_SERIALIZE = "authv4.player_info_json"

    /**
     * The string is spelled "implified", not "implicit". Code matching on this key must use that
     * exact spelling.
     */
    val IMPLICIT_SIGNED_IN_EVER = "authv4.implified_signed_in_ever"
}
