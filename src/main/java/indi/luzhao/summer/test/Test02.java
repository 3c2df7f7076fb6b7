/*
 * Controller stored under key "test02". With @Resource, its test01 field is filled with the
 * instance keyed "test01", and xxx is registered under URL "/".
 */
package indi.luzhao.summer.test;

import indi.luzhao.summer.annotate.markclass.Controller;
import indi.luzhao.summer.annotate.markclass.Resource;
import indi.luzhao.summer.annotate.markmethod.Assemble;
import indi.luzhao.summer.annotate.markmethod.Param;
import indi.luzhao.summer.annotate.markmethod.Parcel;
import indi.luzhao.summer.annotate.markmethod.URLMapping;

@Resource
@Controller(value = "test02")
public class Test02
{
    @Assemble(value = "test01")
    private Test01 test01;
    /**
     * There is no setTest01, so injection falls back to writing the private field directly.
     */
    public Test01 getTest01()
    {
        return test01;
    }

    @URLMapping(value = "/")
    public void xxx(@Param(value = "A1")String a1, @Parcel String a2, Integer a3){
    }

    @Override
    public String toString()
    {
        return "test02";
    }
}
