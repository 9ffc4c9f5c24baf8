package com.ralbeno.kit.base.func;

/**
 * Functional interfaces. A convenience to avoid having to use anonymous classes everywhere when implementing functional
 * interfaces.
 *
 * <p>Here's a list of available interfaces:</p>
 *
 * <div><table>
 *     <thead><tr>
 *         <th align="left">Interface</th>
 *         <th align="left">Description and method</th>
 *     </tr></thead>
 *     <tr><td>{@link F.f1e}</td><td>A function accepting one argument and returning an object or throwing an
 *                                          exception. {@code R<sub>E</sub> invoke (P)}</td></tr>
 *     <tr><td>{@link F.f1}</td><td>A function accepting one argument and returning an object.
 *                                          {@code R invoke (P)}</td></tr>
 *     <tr><td>{@link F.f1b}</td><td>A function accepting one argument and returning a boolean.
 *                                          {@code boolean invoke (P)}</td></tr>
 *     <tr><td>{@link F.f1i}</td><td>A function accepting one argument and returning an int.
 *                                          {@code int invoke (P)}</td></tr>
 *     <tr><td>{@link F.f1v}</td><td>A function accepting one argument and returning no value.
 *                                          {@code void invoke (P)}</td></tr>
 *     <tr><td>{@link F.f2}</td><td>A function accepting two arguments and returning an object.
 *                                          {@code R invoke (P<sub>1</sub>, P<sub>2</sub>)}</td></tr>
 *     <tr><td>{@link F.f2b}</td><td>A function accepting two arguments and returning a boolean.
 *                                          {@code boolean invoke (P<sub>1</sub>, P<sub>2</sub>)}</td></tr>
 *     <tr><td>{@link F.f2i}</td><td>A function accepting two arguments and returning an int.
 *                                          {@code int invoke (P<sub>1</sub>, P<sub>2</sub>)}</td></tr>
 *     <tr><td>{@link F.f2v}</td><td>A function accepting two arguments and returning no value.
 *                                          {@code void invoke (P<sub>1</sub>, P<sub>2</sub>)}</td></tr>
 *     <tr><td>{@link F.f3}</td><td>A function accepting three arguments and returning an object.
 *                                          {@code R invoke (P<sub>1</sub>, P<sub>2</sub>, P<sub>3</sub>)}</td></tr>
 *     <tr><td>{@link F.f3b}</td><td>A function accepting three arguments and returning a boolean.
 *                                          {@code boolean invoke (P<sub>1</sub>, P<sub>2</sub>, P<sub>3</sub>)}
 *                                                                                                         </td></tr>
 *     <tr><td>{@link F.f3i}</td><td>A function accepting three arguments and returning an int.
 *                                          {@code int invoke (P<sub>1</sub>, P<sub>2</sub>, P<sub>3</sub>)}
 *                                                                                                         </td></tr>
 *     <tr><td>{@link F.f3v}</td><td>A function accepting three arguments and returning no value.
 *                                          {@code void invoke (P<sub>1</sub>, P<sub>2</sub>, P<sub>3</sub>)}
 *                                                                                                         </td></tr>
 *     <tr><td>{@link F.fv}</td><td>A function accepting no arguments and returning no value. {@code void invoke ()}
 *                                                                                                         </td></tr>
 *     <tr><td>{@link F.fve}</td><td>A function accepting no arguments which may throw an exception, and returning no
 *                                    value. {@code void<sub>E</sub> invoke ()}</td></tr>
 *     <tr><td>{@link F.f}</td><td>A function accepting no arguments and returning an object.
 *                                    {@code R invoke ()}</td></tr>
 * </table></div>
 */
public final class F {

    /**
     * Namespace only: the nested interfaces are the content, and the private constructor blocks
     * instances. Each interface declares a single method named invoke. The names encode arity and
     * return type: the digit is the argument count, b means boolean, i means int, v means void,
     * and e means invoke may throw the declared type. fve allows any Throwable for that type,
     * while f1e is limited to Exception subtypes.
     */
    private F() { }

    /**
     * A function accepting no arguments and returning an object.
     *
     * @param <R> the return type
     */
    public static interface f<R> {

        /**
         * Invokes the function.
         *
         * @return the return value
         */
        R invoke();

    }

//** VOID RETURN TYPE *******************************************************************************

    /**
     * A function accepting no arguments which may throw an exception, and returning no value.
     *
     * @param <E> the exception type
     */
    public static interface fve<E extends Throwable> {

        /**
         * Invokes the function
         *
         * @throws E a checked exception
         */
        void invoke() throws E;

    }

    /**
     * A function accepting no arguments and returning no value.
     */
    public static interface fv {

        /**
         * Invokes the function
         */
        void invoke();

    }

//** FIRST ORDER FUNCTIONS ****************************************************************************

    /**
     * A function accepting one argument which may throw an exception, and returning an object.
     *
     * @param <R> the return type
     * @param <P> the parameter type
     * @param <E> the exception type
     */
    public static interface f1e<R, P, E extends Exception> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @return the return value
         * @throws E a checked exception
         */
        R invoke(final P arg1) throws E;

    }

    /**
     * A function accepting one argument and returning an object.
     *
     * @param <R> the return type
     * @param <P> the parameter type
     */
    public static interface f1<R, P> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @return the return value
         */
        R invoke(final P arg1);

    }

//** BOOL RETURN TYPE *******************************************************************************

    /**
     * A function accepting one argument which returns a boolean.
     *
     * @param <P> the parameter type
     */
    public static interface f1b<P> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @return true or false
         */
        boolean invoke(final P arg1);

    }

//** INT RETURN TYPE *******************************************************************************

    /**
     * A function accepting one argument which returns an int.
     *
     * @param <P> the parameter type
     */
    public static interface f1i<P> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @return an integer
         */
        int invoke(final P arg1);

    }

//** VOID RETURN TYPE *******************************************************************************

    /**
     * A function accepting one argument and returning no value.
     *
     * @param <P> the parameter type
     */
    public static interface f1v<P> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         */
        void invoke(final P arg1);

    }

//** SECOND ORDER FUNCTIONS ****************************************************************************

    /**
     * A function accepting two arguments and returning an object.
     *
     * @param <R>  the return type
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     */
    public static interface f2<R, P1, P2> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @return the return value
         */
        R invoke(final P1 arg1, final P2 arg2);

    }

//** BOOL RETURN TYPE *******************************************************************************

    /**
     * A function accepting two arguments returning a boolean.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     */
    public static interface f2b<P1, P2> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @return true or false
         */
        boolean invoke(final P1 arg1, final P2 arg2);

    }

//** INT RETURN TYPE *******************************************************************************

    /**
     * A function accepting two arguments returning an int.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     */
    public static interface f2i<P1, P2> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @return an integer
         */
        int invoke(final P1 arg1, final P2 arg2);

    }

//** VOID RETURN TYPE *******************************************************************************

    /**
     * A function accepting two arguments and returning no value.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     */
    public static interface f2v<P1, P2> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         */
        void invoke(final P1 arg1, final P2 arg2);

    }

//** THIRD ORDER FUNCTIONS ****************************************************************************

    /**
     * A function accepting three arguments and returning an object.
     *
     * @param <R>  the return type
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     * @param <P3> the third parameter type
     */
    public static interface f3<R, P1, P2, P3> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @param arg3 the third argument
         * @return the return value
         */
        R invoke(final P1 arg1, final P2 arg2, final P3 arg3);

    }

//** BOOL RETURN TYPE *******************************************************************************

    /**
     * A function accepting three arguments and returning a boolean.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     * @param <P3> the third parameter type
     */
    public static interface f3b<P1, P2, P3> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @param arg3 the third argument
         * @return true or false
         */
        boolean invoke(final P1 arg1, final P2 arg2, final P3 arg3);

    }

//** INT RETURN TYPE *******************************************************************************

    /**
     * A function accepting three arguments returning an int.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     * @param <P3> the third parameter type
     */
    public static interface f3i<P1, P2, P3> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @param arg3 the third argument
         * @return an integer
         */
        int invoke(final P1 arg1, final P2 arg2, final P3 arg3);

    }

//** VOID RETURN TYPE *******************************************************************************

    /**
     * A function accepting three arguments and returning no value.
     *
     * @param <P1> the first parameter type
     * @param <P2> the second parameter type
     * @param <P3> the third parameter type
     */
    public static interface f3v<P1, P2, P3> {

        /**
         * Invokes the function
         *
         * @param arg1 the first argument
         * @param arg2 the second argument
         * @param arg3 the third argument
         */
        void invoke(final P1 arg1, final P2 arg2, final P3 arg3);

    }

}
