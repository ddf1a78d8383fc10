/*
 * Copies everything written to it onto a wrapped stream and mirrors the text to socket clients as
 * "console" messages. It also keeps a history of at most 800000 characters, which is replayed to
 * each client that connects. Single-byte writes build up a line until a newline, and only then is
 * the line sent and stored. Array writes send and store the whole chunk at once.
 */
package com.eltebex.launcher;

import java.io.IOException;
import java.io.OutputStream;

public class ConsoleCust extends OutputStream {

    private OutputStream def;
    private SockHandler sockHandler;
    /**
     * Holds the partial line from single-byte writes, or the most recent chunk from an array
     * write.
     */
    private StringBuilder line = new StringBuilder();
    /**
     * History that is replayed to new clients; only the array-write path trims it to the limit.
     */
    private StringBuffer total = new StringBuffer();
    private static final int MAX_CARACTERES = 800000;
    private int lines_count = 0;
    
    public ConsoleCust(OutputStream def) {
        this.def = def;
    }
    
    public void setSock(SockHandler sockHandler){
        this.sockHandler = sockHandler;
        // SockHandler passes itself to this callback, so the full history goes to every connected
        // client, not only the new one.
        this.sockHandler.onAddClient(sh->{
            sh.send("console",total.toString());            
        });
    }

    @Override
    public void write(int b) throws IOException {
        def.write(b);
        if ((char) b == '\n') {
        if (sockHandler != null) {
                sockHandler.send("console", line.toString());
            }
        total.append(line.toString()).append('\n');
        
        
            // The newline itself is not sent; it is only added to the history.
            line = new StringBuilder();
        } else {
            line.append((char) b);
        }
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        def.write(b, off, len);
        try{
            // Each chunk replaces any partial line, so it is sent as one message whether or not it
            // ends with a newline.
            line = new StringBuilder();
            // Bytes are decoded with the platform default charset.
            line.append(new String(b,off,len));
            lines_count++;
            total = total.append(line.toString());

            // keep the buffered history bounded, dropping the oldest lines first
            while(total.length()>MAX_CARACTERES){
                // If there is no newline to cut at, 1000 characters are dropped at a time. For
                // example, 800500 characters become 799500, which ends the loop.
                if(total.indexOf("\n")==-1){
                    total = total.delete(0, 1000);
                }else{
                    total = total.delete(0, total.indexOf("\n")+1);
                }

            }

            if (sockHandler != null) {
                sockHandler.send("console", line.toString());
            }
        }catch(Exception e){
            // Only the exception message is reported, written straight to the wrapped stream.
            def.write(e.getMessage().getBytes());
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

}
