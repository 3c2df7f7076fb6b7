/*
 * Prints the container's contents: two beans looked up by name, one by class, the injected chain
 * Test03 → Test02 → Test01, and each controller URL with its handler method and parameter
 * descriptors.
 */
package indi.luzhao.summer.test;

import indi.luzhao.summer.annotate.markclass.Controller;
import indi.luzhao.summer.controller.Control;
import indi.luzhao.summer.factory.ExampleFactory;

/**
 * The example: builds the container from the class-path root and prints what it holds.
 */
public class Main
{
    public static void main(String[] args)
    {
        ExampleFactory factory = ExampleFactory.getInstance();
        Test03 test03 = factory.getExample(Test03.class);
        System.out.println("test01: " + factory.getExample("test01"));
        System.out.println("test02: " + factory.getExample("test02"));
        System.out.println(Test03.class.getName() + ": " + test03);
        // This line needs test02 to have been injected into test03; if it were null, the chained
        // call would throw a NullPointerException.
        System.out.println("test03.test02: " + test03.getTest02() + ", its test01: " + test03.getTest02().getTest01());
        // The controller map is keyed by URL and holds values typed as Object, so each value is
        // cast to Control before its method and parameters are read.
        for(var i : factory.getAnnMap(Controller.class).entrySet())
        {
            Control control = (Control)i.getValue();
            System.out.println("URL " + i.getKey() + " -> " + control.getMethod().getName() + " " + control.getParms());
        }
    }
}
