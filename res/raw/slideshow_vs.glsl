// Draws the image quad blended between two morph frames. u_scale and u_offset act on the
// texture coordinates about the image's centre: a scale under 1 zooms in, and the offset pans
// within the part scaled away.
uniform mat4 u_mvp;
uniform float u_blend;
uniform vec3 u_scale;
uniform vec3 u_offset;
attribute vec3 a_position;
attribute vec3 a_nextposition;
attribute vec2 a_texcoord;
varying vec2 v_texcoord;

void main() {
    v_texcoord = (a_texcoord - 0.5) * u_scale.xy + 0.5 + u_offset.xy;
    gl_Position = u_mvp * vec4(mix(a_position, a_nextposition, u_blend), 1.0);
}
