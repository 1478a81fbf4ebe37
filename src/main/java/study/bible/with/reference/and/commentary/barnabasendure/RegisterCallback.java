/*
 * Callback through which PushRegistrar delivers the server's response text, null on failure.
 */
package study.bible.with.reference.and.commentary.barnabasendure;

interface RegisterCallback {
    void onSuccess(String result);
}
