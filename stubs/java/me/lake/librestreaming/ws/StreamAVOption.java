// Stand-in for librestreaming's StreamAVOption: streaming options (only the URL is used).
package me.lake.librestreaming.ws;

public class StreamAVOption {
    public String streamUrl;
}
