package com.pelnenix.mpo.smartds;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface Reqintn {
    @POST("/uprp.php/") //Устанавливаем путь запроса
    @FormUrlEncoded //Передаём данные в виде формы
    Call<HashMap<String, String>> performPostCall(@FieldMap HashMap<String, String> dataMap);
};
