/*
 * Has no container annotation, so scanning finds it but never instantiates it.
 */
package indi.luzhao.summer.test;

public class Test
{
}
