// Stand-in for the FoliaLib library the server provides, written for this project: only the members that are called.
package com.pelvelix.libs.com.tcoded.folialib.wrapper.task;

/** The task handed to each scheduled consumer; no caller asks anything of it. */
public interface WrappedTask {
}
