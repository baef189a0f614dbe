package jp.co.weltalin.android.yssens;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

// GZIP stream whose deflate level is taken from the sender's configuration
class CompressingOutputStream extends GZIPOutputStream {
    final BatchLogSender sender;
    
    CompressingOutputStream(BatchLogSender sender, OutputStream out) throws IOException {
        super(out);
        this.sender = sender;
        // def is the deflater GZIPOutputStream inherits; setting its level here applies before any
        // data is written.
        def.setLevel(sender.config.getCompression());
    }
}
