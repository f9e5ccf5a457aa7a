/*
 * Starts a new unit of work, returns the current one, or reports whether one exists.
 */
package info.sysavel.application;

public interface UnitOfWorkProvider {

    UnitOfWork start();

    UnitOfWork current();

    boolean exists();
}
