/*
 * Lists two task kinds, common_merge and force_merge, with no behavior attached.
 */
package iie.idriller.loadserver.server.prototype;

public enum TaskType {
    common_merge, force_merge
    ;
}
