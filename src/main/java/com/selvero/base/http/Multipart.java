/*
 * Describes one file part of a multipart/form-data upload, taken from a File, a path, or an
 * InputStream. HttpUtils.postMultipart calls addToBuilder on each part after the text fields,
 * which adds a Content-Disposition header with the field name and filename, and a body typed
 * application/octet-stream.
 */
package com.selvero.base.http;

import com.google.common.io.ByteStreams;
import com.squareup.okhttp.Headers;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.MultipartBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okio.BufferedSink;

public class Multipart {

	String name;  
	/**
	 * First %s is the field name, second the filename: name "avatar", file "a.jpg" give form-data;
	 * name="avatar"; filename="a.jpg".
	 */
	String contentDisposition = "form-data; name=\"%s\"; filename=\"%s\"";	//表单字段
	String fileName;		//上传后文件名
	String filePath;		//本地路径
	File file;
	InputStream inputStream;
	//上传文件建议采用application/octet-stream
	String contentType = "application/octet-stream";
	
	public Multipart(String name, File file) {
		this.name = name;
		this.fileName = file.getName();
		this.file = file;
		this.filePath = file.getPath();
	}
	
	public Multipart(String name, String file) {
		this.name = name;
		this.filePath = file;
		this.file = new File(file);
		// fileName is the last segment of the path.
		this.fileName = this.file.getName();
	}
	
	public Multipart(String name, String filename, InputStream inputStream) {
		super();
		this.name = name;
		this.fileName = filename;
		// file stays null, so addToBuilder reads from the stream.
		this.inputStream = inputStream;
	}
	
	public void addToBuilder(MultipartBuilder builder) {
		final Headers headers = Headers.of("Content-Disposition",String.format(contentDisposition, name,fileName));
		RequestBody body = null;
		// A stream takes precedence over a file when both are set.
		if (inputStream != null) {
			body = new RequestBody() {
				
				@Override
				public MediaType contentType() {
					return MediaType.parse(contentType);
				}
				
				@Override
				public void writeTo(BufferedSink sink) throws IOException {
					// Copies the stream to its end and does not close it, so the caller keeps
					// ownership of closing.
					ByteStreams.copy(inputStream, sink.outputStream());
				}
			};
		}else if (file != null) {
			// The file is read when the request body is written, not here.
			body = RequestBody.create(MediaType.parse(contentType), file);
		}
		builder.addPart(headers,body);
	}
	
	
}
