// Example host, a stand-in for the PLM platform's web layer: it opens one Context on a store
// loaded from a seed file, then reads lines "<method> <arguments>" from standard input and calls
// that public method of MaterialWebServiceImpl or ContinuousMaterialWebServiceImpl with the
// Context and the arguments: the rest of the line for a method of one argument, else the rest
// split at spaces. It prints each returned string, or "error: <exception class>: <message>".
package com.lanvebex.platform.example;

import com.lanvebex.engineeringmaterial.content.authoring.ContinuousMaterialWebServiceImpl;
import com.lanvebex.engineeringmaterial.content.authoring.MaterialWebServiceImpl;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import matrix.db.Context;
import matrix.db.MemoryStore;

public class ExampleHost {

    public static void main(String[] args) throws Exception {
        Context context = new Context(MemoryStore.load(Path.of(args[0])));
        Object[] services = {new MaterialWebServiceImpl(), new ContinuousMaterialWebServiceImpl()};
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null; line = in.readLine()) {
            line = line.trim();
            if (!line.isEmpty()) {
                System.out.println(call(context, services, line));
            }
        }
    }

    static String call(Context context, Object[] services, String line) {
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        try {
            for (Object service : services) {
                for (Method method : service.getClass().getDeclaredMethods()) {
                    if (method.getName().equals(words[0]) && Modifier.isPublic(method.getModifiers())) {
                        int count = method.getParameterCount() - 1;
                        String[] given = rest.isEmpty() ? new String[0] : count == 1 ? new String[] {rest} : rest.split("\\s+", count);
                        Object[] arguments = new Object[count + 1];
                        arguments[0] = context;
                        System.arraycopy(given, 0, arguments, 1, Math.min(given.length, count));
                        return String.valueOf(method.invoke(service, arguments));
                    }
                }
            }
            throw new NoSuchMethodException("no web service method " + words[0]);
        } catch (InvocationTargetException e) {
            return "error: " + e.getCause().getClass().getName() + ": " + e.getCause().getMessage();
        } catch (Exception e) {
            return "error: " + e.getClass().getName() + ": " + e.getMessage();
        }
    }
}
