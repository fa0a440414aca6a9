/*
 * Callbacks for a task: a failure exception, a success file plus type string, progress text, and
 * finish.
 */
package com.midarex.screenrecord.videoedit.callback;

import java.io.File;

import org.jetbrains.annotations.NotNull;

public interface FFMpegCallback
{

    public void onFailure(@NotNull Exception e);

    public void onSuccess(@NotNull File convertedFile, @NotNull String type);

    public void onProgress(@NotNull String progress);

    public void onFinish();

}
