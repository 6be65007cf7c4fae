package dev.hext.aural;

import androidx.core.content.FileProvider;

/**
 * FileProvider for sharing downloaded update files.
 */
public final class UpdateFileProvider extends FileProvider {
}
