/*
 * Scope for several management operations that share one route.
 */
package kd.bos.xdb;

/**
 * XDB管理上下文，用于一个context中多次管理操作
 */
public interface XDBManageContext extends AutoCloseable {
	@Override
	void close();

	void setRoute(String route);

	String getRoute();
}
