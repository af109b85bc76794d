package com.garlavo.divxmobile2016.common;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a list of commands over one object, in the order they were added. The same command can be
 * added twice and will then run twice.
 */
public class MacroCommand<T> implements Command<T> {

    private List<Command<T>> mCommands = new ArrayList<Command<T>>();
    private final boolean mAbortOnFail;

    public MacroCommand(boolean abortOnFail) {
        mAbortOnFail = abortOnFail;
    }

    public MacroCommand() {
        this(false);
    }

    @Override
    public boolean execute(T o) {
        for (Command<T> c : mCommands) {
            if (!c.execute(o) && mAbortOnFail) {
                return false;
            }
        }

        return true;
    }

    /**
     * Executes macro command until one of the commands return true
     *
     * @param o the object to apply the commands on
     * @return true if one of the command in the chain is executed successfully
     */
    public boolean executeChain(T o) {
        for (Command<T> c : mCommands) {
            if (c.execute(o)) {
                return true;
            }
        }

        return false;
    }

    public void add(Command<T> command) {
        mCommands.add(command);
    }

    /**
     * Only the first equal entry is removed; an absent command is ignored.
     */
    public void remove(Command<T> command) {
        mCommands.remove(command);
    }
}
