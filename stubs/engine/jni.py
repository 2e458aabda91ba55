#!/usr/bin/env python3
"""Stand-in for the patcher's native engine: builds libboltffi_jni.so for the JVM here.

Reads the `external fun`s of Native.kt and writes one JNI function for each, which passes its
arguments unchanged to the @JvmStatic method of the same name and descriptor on the Kotlin
object ENGINE (stubs/engine), or APK for the APK natives. A method the engine lacks raises
NoSuchMethodError naming it.
Then gcc compiles the source against the JDK's headers.

usage: jni.py <Native.kt> <output dir> <java.home>
"""
import re
import subprocess
import sys

ENGINE = "app/solvotix/stubs/engine/Engine"
APK = "app/solvotix/stubs/engine/ApkEngine"
TYPES = {"ByteBuffer": ("Ljava/nio/ByteBuffer;", "jobject"), "Int": ("I", "jint"), "Long": ("J", "jlong"),
         "Short": ("S", "jshort"), "Byte": ("B", "jbyte"), "Boolean": ("Z", "jboolean"),
         "ByteArray": ("[B", "jbyteArray"), "IntArray": ("[I", "jintArray"), "ShortArray": ("[S", "jshortArray")}
CALLS = {"V": "Void", "Z": "Boolean", "I": "Int", "J": "Long", "[B": "Object"}


def function(name, params, result):
    args = [TYPES[t.rstrip("?")] for t in re.findall(r":\s*([A-Za-z?]+)", params)]
    ret = TYPES[result.rstrip("?")] if result else ("V", "void")
    descriptor = "(" + "".join(a[0] for a in args) + ")" + ret[0]
    mangled = "Java_app_solvotix_patch_native_1_Native_" + name.replace("_", "_1")
    formals = "".join(f", {a[1]} a{i}" for i, a in enumerate(args))
    actuals = "".join(f", a{i}" for i in range(len(args)))
    fail = "" if ret[0] == "V" else "0"
    owner = APK if "_bridge_apk_" in name else ENGINE
    call = f"(*env)->CallStatic{CALLS[ret[0]]}Method(env, engine, m{actuals})"
    body = f"{call};" if ret[0] == "V" else f"return ({ret[1]}) {call};"
    return f"""JNIEXPORT {ret[1]} JNICALL {mangled}(JNIEnv *env, jclass caller{formals}) {{
    jclass engine = (*env)->FindClass(env, "{owner}");
    if (engine == NULL) return {fail};
    jmethodID m = (*env)->GetStaticMethodID(env, engine, "{name}", "{descriptor}");
    if (m == NULL) return {fail};
    {body}
}}
"""


def main(native_kt, out, java_home):
    text = open(native_kt, encoding="utf-8").read()
    found = re.findall(r"external fun (\w+)\(([^)]*)\)(?:\s*:\s*([A-Za-z?]+))?", text)
    source = "#include <jni.h>\n#include <stddef.h>\n\n" + "\n".join(function(*f) for f in found)
    with open(f"{out}/engine_jni.c", "w", encoding="utf-8") as c:
        c.write(source)
    subprocess.run(["gcc", "-shared", "-fPIC", "-O1", f"-I{java_home}/include", f"-I{java_home}/include/linux",
                    "-o", f"{out}/libboltffi_jni.so", f"{out}/engine_jni.c"], check=True)


if __name__ == "__main__":
    main(*sys.argv[1:])
