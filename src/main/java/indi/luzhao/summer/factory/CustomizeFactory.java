package indi.luzhao.summer.factory;

/**
 * Called afresh on every getCustomizeExample, so the factory alone decides whether instances are
 * shared.
 */
@FunctionalInterface
public interface CustomizeFactory
{
    /**
     * @Description 创建对象的方法
     * @Param []
     * @return java.lang.Object
     */
    Object get();
}
