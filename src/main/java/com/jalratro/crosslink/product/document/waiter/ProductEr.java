package com.jalratro.crosslink.product.document.waiter;

/**
 * Single-method parser that turns an entity key into a string.
 */
public interface ProductEr {
    /**
     * 商品信息解析器
     * @param o 实体关键字
     * @throws java.lang.Exception
     * @return 解析结果
     */
    public String parse(java.lang.Object o) throws Exception;
}
