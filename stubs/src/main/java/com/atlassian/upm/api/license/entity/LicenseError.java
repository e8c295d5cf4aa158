/* Stand-in for the host's API (Confluence and its libraries): only the members the plugin calls. */
package com.atlassian.upm.api.license.entity;

public enum LicenseError { EXPIRED, TYPE_MISMATCH, USER_MISMATCH, VERSION_MISMATCH }
