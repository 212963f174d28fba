/*
 * Events carry these kinds as ordinals, so reordering the constants changes the meaning of every
 * flag.
 */
package iie.idriller.loadserver.server.dataoperator.handler;

public enum RecordProcessEnum
{
    RECORD_ADD, RECORD_FLUSH, RECORD_CLOSE, RECORD_TIMEOUT, RECORD_COMMIT;
}
