package com.pellezo.djtrukoleng2020offline;

import java.io.File;

/**
 * The local file that a playlist track resolves to.
 */
final class Track {
    final File file;

    Track(File file) {
        this.file = file;
    }
}
