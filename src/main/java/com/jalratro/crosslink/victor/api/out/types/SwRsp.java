package com.jalratro.crosslink.victor.api.out.types;

/**
 * The "resp" part of an SW system response's arguments (SwArguments), typed by the answer it
 * carries. No caller reads its contents yet, so it declares none.
 */
public class SwRsp<T> {
}
