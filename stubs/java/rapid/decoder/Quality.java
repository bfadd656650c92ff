// Stand-in for RapidDecoder's Quality: the one level the app asks for.
package rapid.decoder;

public enum Quality {
    MID
}
