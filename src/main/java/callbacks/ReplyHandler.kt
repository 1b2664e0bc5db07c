/*
 * Pairs an integer kind with a reply entry point that accepts any answer, including null.
 */
package callbacks

class ReplyHandler(val kind: Int) {
    fun reply(answer: Any?) {}
}
