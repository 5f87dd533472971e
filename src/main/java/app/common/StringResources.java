/*
 * Holds one int per string, with no logic or checks. Each field must keep its exact number, since
 * nothing here ties a name to its text, and a stale number silently yields another string or none.
 */
package app.common;

/**
 * String resource ids. Like the other resource classes, the fields are mutable, not inlined, and
 * must match the ids pinned in res/values/public.xml.
 */
abstract public class StringResources {

    public static int course_materials_updated = 2131886393;

    public static int done = 2131886394;

    public static int dynamic_links_uri_prefix = 2131886395;

    public static int getting_ready = 2131886396;

    public static int max_thread_msg = 2131886397;

    public static int phone_permission = 2131886398;

    public static int phone_permission_request_text = 2131886399;

    public static int play = 2131886400;

    public static int playing = 2131886401;

    public static int quiz_message = 2131886402;

    public static int record = 2131886403;

    public static int recording = 2131886404;

    public static int recording_done = 2131886405;

    public static int stop = 2131886406;
}
