/*
 * Marks a domain aggregate type that can report its own typed identity.
 */
package info.sysavel.domain.model;

public interface Aggregate<A extends Aggregate<A>> {

    AggregateId<A> aggregateId();
}
