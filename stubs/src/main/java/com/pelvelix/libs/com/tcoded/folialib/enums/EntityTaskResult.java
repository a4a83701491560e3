// Stand-in for the FoliaLib library the server provides, written for this project: only the members that are called.
package com.pelvelix.libs.com.tcoded.folialib.enums;

public enum EntityTaskResult {
    SUCCESS
}
