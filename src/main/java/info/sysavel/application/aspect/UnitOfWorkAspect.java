/*
 * Wraps annotated calls in a unit of work from the provider. Before the call it resets the shared
 * event publisher and subscribes one outbox enqueuer per listed aggregate type, using the
 * repository mapped at construction. The call then commits, or rolls back and rethrows.
 */
package info.sysavel.application.aspect;

import info.sysavel.application.OutboxEnqueueSubscriber;
import info.sysavel.application.OutboxRepository;
import info.sysavel.application.UnitOfWorkProvider;
import info.sysavel.domain.model.Aggregate;
import info.sysavel.domain.model.DomainEventPublisher;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;

@Aspect
public class UnitOfWorkAspect
{
	private final UnitOfWorkProvider                             unitOfWorkProvider;
	private final Map<Class<? extends Aggregate<?>>, OutboxRepository<?>> outboxRepositoryMap;

	public UnitOfWorkAspect(UnitOfWorkProvider unitOfWorkProvider, List<OutboxRepository<?>> outboxRepositories)
	{
		this.unitOfWorkProvider = unitOfWorkProvider;
		// Keyed by each repository's aggregate type; Collectors.toMap throws if two repositories
		// report the same type.
		this.outboxRepositoryMap = outboxRepositories.stream()
				.collect(Collectors.toMap(OutboxRepository::aggregateType, Function.identity()));
	}

	@Around("@annotation(unitOfWork)")
	public Object unitOfWorkAroundAdvice(ProceedingJoinPoint joinPoint, UnitOfWork unitOfWork) throws Throwable
	{
		return unitOfWorkAdvice(joinPoint, unitOfWork);
	}

	/**
	 * The exclusion keeps a method annotated inside an annotated class from being wrapped twice;
	 * its own annotation wins.
	 */
	@Around("@within(unitOfWork) && !@annotation(info.sysavel.application.aspect.UnitOfWork)")
	public Object unitOfWorkWithinAdvice(ProceedingJoinPoint joinPoint, UnitOfWork unitOfWork) throws Throwable
	{
		return unitOfWorkAdvice(joinPoint, unitOfWork);
	}

	private Object unitOfWorkAdvice(ProceedingJoinPoint joinPoint, UnitOfWork unitOfWorkAnnotation) throws Throwable
	{
		DomainEventPublisher.instance().reset();

		for (Class<? extends Aggregate<?>> aggregateType : unitOfWorkAnnotation.outboxEnqueuers())
		{
			DomainEventPublisher.instance()
					.subscribe(new OutboxEnqueueSubscriber(aggregateType, outboxRepositoryMap.get(aggregateType)));
		}

		info.sysavel.application.UnitOfWork unitOfWork = unitOfWorkProvider.start();
		try
		{
			// Commit runs inside the try, so a failing commit also triggers rollback.
			Object result = joinPoint.proceed();
			unitOfWork.commit();
			return result;
		}
		catch (Throwable t)
		{
			unitOfWork.rollback();
			// The original throwable is rethrown unchanged after rollback.
			throw t;
		}
	}
}
