/*
 * Pairs a ContextCommand with an ID taken from a static counter in createInstance, the only way to
 * build one; the first context gets -1, the next 0.
 */
package org.dravinia.layer3;

public class Context
{
    private int id;
    private ContextCommand command;

    private static int nextID = -1;


    private Context(ContextCommand command, int id)
    {
        this.command = command;
        this.id = id;
    }


    public static final Context createInstance(ContextCommand command)
    {
        return new Context(command, nextID++);
    }


    public ContextCommand getCommand()
    {
        return command;
    }


    public int getID()
    {
        return id;
    }
}
