/*
 * Static helper that returns a new VideoListRequest for the given query word.
 */
package lannotec;

public abstract class RequestFactory {
    public static VideoListRequest createRequest(String word) {
        return new VideoListRequest(word);
    }
}
